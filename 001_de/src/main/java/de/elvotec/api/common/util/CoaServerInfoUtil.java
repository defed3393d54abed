package de.elvotec.api.common.util;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.idea.bb.div.Startup;
import de.elvotec.idea.bb.server.ServerInfo;
import de.elvotec.xmaps.project.ProjectPropertyUtils;

@RevisionInfo(revision="$Revision: 65570 $",name="$Name: 16.0.0.687_201612052302 $")
public class CoaServerInfoUtil {
	
	/**
	 * Get the absolute prefix of the server. 
	 * @return
	 */
	public static String getAbsolutePrefix() {
		// Looked up from the discovery singleton on every call; nothing is cached.
		ServerInfo serverInfo = Startup.getDiscoverSingleton().get(ServerInfo.class);
		String result = serverInfo.getRdeAbsolutePrefix();
		return result;
	}
	
	/**
	 * Get the default weblet name of the server. 
	 * @return
	 */
	public static String getDefaultWebletAlias() {
		ServerInfo serverInfo = Startup.getDiscoverSingleton().get(ServerInfo.class);
		String result = serverInfo.getDefaultWebletName();
		return result;
	}
	
	
	
	/**
	 * Get the name of the default project. 
	 * @return
	 */
	public static String getDefaultProject() {
		// Delegates to the project properties.
		String result = ProjectPropertyUtils.getDefaultProject();
		return result;
	}	

}
