/*
 * Static helpers that carry file exchange between cluster nodes. On the asking side,
 * searchHotdeplomentFiles, searchSwappedFile and searchDeployFile send a FileTransferMessage, take
 * the URL from the first result and unpack the returned zip stream onto disk. On the answering
 * side, buildHotdeploymentpointUrl, buildDeployFileUrl and buildSwappedFileUrl form /xcluster URLs
 * signed with a digest, and the checkDigest overloads recompute that digest to verify a request.
 * All state is static: config must run before anything sends messages or builds URLs, and reconfig
 * only refreshes the digest key.
 */
package com.weldero.deliveryserver.clustercommunication.api;

import com.weldero.deliveryserver.clustercommunication.model.FileTransferMessage;
import com.weldero.deliveryserver.clustercommunication.model.NotificationResult;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.common.util.FlushableUtils;
import de.elvotec.common.util.LocaleUtils;
import de.elvotec.idea.bb.div.FileUtil;
import de.elvotec.idea.bb.div.filesystem.FileNames;
import de.elvotec.idea.bb.server.ServerInfo;
import de.elvotec.idea.util.DigestHandler;
import de.elvotec.idea.util.URIHelper;
import de.elvotec.liveserver.inlinefunction.InlineFunctionParser;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;
import de.elvotec.util.ContentDirectoryPathSeparator;
import de.elvotec.util.discovery.ServiceConfigContext;
import de.elvotec.util.discovery.ServiceConfiguration;
import de.elvotec.util.discovery.SingletonEnum;
import de.elvotec.xmaps.project.ProjectPropertyUtils;
import de.elvotec.xmaps.project.SwapPathBean;
import de.elvotec.xmaps.transport.TransportPackageHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

@RevisionInfo(revision="$Revision: 1.14 $", name="$Name: 11.0.0.329_201201102318 $")
public class ClusterFileTransferUtils {

	private static final Logger logger = LoggerFactory.getLogger(BasicLoggerConstants.CLUSTERING);
	
    /**
     * Key for every digest built here. It is null until config or reconfig has run and is replaced
     * on each reconfig.
     */
    private static String KEY;

    /**
     * Set only by config; reconfig leaves it as it is.
     */
    private static ClusterCommunicationService clusterCommunicationService;
    
    private static ServerInfo serverInfo;
    
    /**
     * Refreshes only the digest key; the service references set by config stay.
     */
    public static void reconfig(ServiceConfiguration context) {
    	internConfig(context);
    }
    
    public static void config(ServiceConfigContext context) {
        clusterCommunicationService = (ClusterCommunicationService)context.getService(SingletonEnum.DSCLUSTERCOMMUNICATION);
        serverInfo = (ServerInfo) context.getService(SingletonEnum.SERVERINFO);
        internConfig(context);
    }
    
    private static void internConfig(ServiceConfiguration context)  {
        // When the property is not set, the given default string becomes the key.
        KEY = context.getProperty("reddot.cluster.filetransfer.key", "FILETRANSFER_KEY_PLACEHOLDER");
    }

	public static  String buildHotdeploymentpointUrl(String name) {
		// The digest signs the name joined with the fixed text hotdeploy, which matches
		// checkDigest(digest, name, "hotdeploy"). The name itself is appended without URL
		// encoding.
		final String url = serverInfo.getHttpServer() + serverInfo.getRdeAbsolutePrefix() + "/xcluster?name=" + name + "&type=hotdeploy&digest=" + URIHelper.encode(buildDigest(name, "hotdeploy"));
		return url;
	}

    /**
     * Asks other nodes for a hot deployment point and writes every zip entry of the first answer
     * to disk. After inline expressions are resolved, each entry name must form a URL convertible
     * to a file. For example, a name that resolves to file:/opt/app/x.jar is written to
     * /opt/app/x.jar. Later results are ignored even if several nodes answer.
     */
    public static void searchHotdeplomentFiles(String hotdeployment) {
		logger.info("ClusterFileTransferUtils.searchHotdeplomentFiles: hotdeploymentpoint={}", hotdeployment);
		FileTransferMessage fileTransferMessage = new FileTransferMessage(FileTransferMessage.FileTransferType.HOTDEPLOYMENT, hotdeployment);
		fileTransferMessage.setHandleLocal(false);
		List<NotificationResult> list = clusterCommunicationService.sendNotification(fileTransferMessage);
		if (!list.isEmpty()) {
			ZipInputStream inputStream = null;
			try {
				// The value of the first result is taken as the URL string to download from.
				URL url = new URL((String)list.get(0).getValue());
				inputStream = new ZipInputStream(url.openStream());
				logger.info("ClusterFileTransferUtils.searchHotdeplomentFiles: transfer from {}", url);
				InlineFunctionParser parser = TransportPackageHelper.getBaseInstance().createInlineFunctionParser(null, hotdeployment);
				ZipEntry zipEntry = inputStream.getNextEntry();
				while ( zipEntry != null) {
					URL fileUrl = new URL(parser.replaceInlineExpression(zipEntry.getName()));
					File file = new File(fileUrl.toURI());
					if (file.getParentFile() != null) {
						file.getParentFile().mkdirs();
					}
					logger.info("ClusterFileTransferUtils.searchHotdeplomentFiles: transfer file {}", file);
					OutputStream outputStream = new FileOutputStream(file);
					// Copies only the current entry, because ZipInputStream signals end of stream
					// at each entry boundary.
					IOUtils.copy(inputStream, outputStream);
					FlushableUtils.flushCloseQuietly(outputStream);
					zipEntry = inputStream.getNextEntry();
				}
			} catch (URISyntaxException ex) {
				logger.warn("ClusterFileTransferUtils.searchHotdeplomentFiles: hotdeploymentpoint={}, sources={} ", ex, hotdeployment, list);
			} catch (IOException ex) {
				logger.warn("ClusterFileTransferUtils.searchHotdeplomentFiles: hotdeploymentpoint={}, sources={} ", ex, hotdeployment, list);
			}
			IOUtils.closeQuietly(inputStream);
		} else {
			logger.info("ClusterFileTransferUtils.searchHotdeplomentFiles: reference files not found. hotdeployment={}", hotdeployment);
		}

    }

	/**
	 * Signs the directory alone; this is the digest used in deploy-file URLs.
	 */
	private static String buildDigest(String directory) {
	    DigestHandler digestHandler = new DigestHandler();
	    String value = directory;
	    String result = digestHandler.createHMacDigestString(value, KEY);
	    return result;
	}

    private static String buildDigest(String name, String text) {
        DigestHandler digestHandler = new DigestHandler();
        String value = name + ":" + text;
        String result = digestHandler.createHMacDigestString(value, KEY);
        return result;
    }

    /**
     * Joins the fields with colons before signing. For example, project p, swap type 2, final
     * status true and path /a.html give p:2:true:LOC:/a.html, where LOC is
     * LocaleUtils.toString(locale). Building and checking must therefore pass identical values.
     */
    private static String buildDigest(String project, int swapType, boolean finalStatus, Locale locale, String fullPath) {
        DigestHandler digestHandler = new DigestHandler();
        String value = project + ":" + swapType + ":" + finalStatus + ":" + LocaleUtils.toString(locale) + ":" + fullPath;
        String result = digestHandler.createHMacDigestString(value, KEY);
        return result;
    }

	/**
	 * Recomputes the directory digest and compares it with the given one; a null digest gives
	 * false.
	 */
	public static boolean checkDigest(String digest, String directory) {
	    boolean result = true;
	    String calculatedDigest = buildDigest(directory);
	    result = calculatedDigest.equals(digest);
	    return result;
	}

    public static boolean checkDigest(String digest, String name, String text) {
        boolean result = true;
        String calculatedDigest = buildDigest(name, text);
        result = calculatedDigest.equals(digest);
        return result;
    }

    public static String buildDeployFileUrl(FileTransferMessage fileTransferMessage) {
		StringBuilder result = new StringBuilder(serverInfo.getHttpServer()).append(serverInfo.getRdeAbsolutePrefix()).append("/xcluster?type=deployfile");
		result.append("&directory=").append(URIHelper.encode(fileTransferMessage.getDirectory()));
		// The digest covers the raw directory, while the URL carries its encoded form.
		result.append("&digest=").append(URIHelper.encode(buildDigest(fileTransferMessage.getDirectory())));
		return result.toString();
    }

	public static String buildSwappedFileUrl(FileTransferMessage fileTransferMessage) {
		StringBuilder result = new StringBuilder(serverInfo.getHttpServer()).append(serverInfo.getRdeAbsolutePrefix()).append("/xcluster?type=swappedfile");
		// The project is URL-encoded twice here, while the digest below is built from the
		// unencoded project value.
		result.append("&project=").append(URIHelper.encode(URIHelper.encode(fileTransferMessage.getProject())));
		result.append("&swapType=").append(fileTransferMessage.getSwapType());
		result.append("&finalStatus=").append(fileTransferMessage.isFinalStatus());
		result.append("&locale=").append(LocaleUtils.toString(fileTransferMessage.getLocale()));
		result.append("&fullPath=").append(URIHelper.encode(fileTransferMessage.getFullPath()));
		result.append("&digest=").append(URIHelper.encode(buildDigest(fileTransferMessage.getProject(), fileTransferMessage.getSwapType(), fileTransferMessage.isFinalStatus(), fileTransferMessage.getLocale(), fileTransferMessage.getFullPath())));
		return result.toString();
	}

    /**
     * Fetches a swapped file from another node unless the swap path is a shared folder. Every zip
     * entry is written to the same target path, computed from the message fields, so when several
     * entries arrive the file ends up holding the last one.
     */
    public static void searchSwappedFile(String project, int swapType, boolean finalStatus, Locale locale, String fullPath) {
        SwapPathBean bean = ProjectPropertyUtils.getSwapPathBean(swapType);
        if (bean.isSharedFolder() == false) {
            logger.info("ClusterFileTransferUtils.searchSwappedFile: project={}, swapType={}, finalStatus={}, locale={}, fullPath={}", project, swapType, finalStatus, locale, fullPath);
            FileTransferMessage fileTransferMessage = new FileTransferMessage(FileTransferMessage.FileTransferType.SWAPPEDFILE, project, swapType, finalStatus, locale, fullPath);
            fileTransferMessage.setHandleLocal(false);
            List<NotificationResult> list = clusterCommunicationService.sendNotification(fileTransferMessage);
            if (!list.isEmpty()) {
                ZipInputStream inputStream = null;
                try {
                    URL url = new URL((String) list.get(0).getValue());
                    inputStream = new ZipInputStream(url.openStream());
                    ZipEntry zipEntry = inputStream.getNextEntry();
                    logger.info("ClusterFileTransferUtils.searchSwappedFile: transfer from {}", url);
                    while (zipEntry != null) {
                        String basePath = bean.getPath();
                        // The target path ignores the entry name and depends only on the message
                        // fields.
                        String fileKey = ContentDirectoryPathSeparator.getExternalPath(basePath, fileTransferMessage.getProject(), fileTransferMessage.isFinalStatus(), fileTransferMessage.getLocale(), fileTransferMessage.getFullPath());
                        File file = new File(fileKey);
                        if (file.getParentFile() != null) {
                            file.getParentFile().mkdirs();
                        }
                        logger.debug("ClusterFileTransferUtils.searchSwappedFile: transfer file", file);
                        OutputStream outputStream = new FileOutputStream(file);
                        IOUtils.copy(inputStream, outputStream);
                        FlushableUtils.flushCloseQuietly(outputStream);
                        zipEntry = inputStream.getNextEntry();
                    }
                } catch (IOException ex) {
                    logger.warn("ClusterFileTransferUtils.searchSwappedFile: project={}, swapType={}, finalStatus={}, locale={}, fullPath={}, sources={}", ex, project, swapType, finalStatus, locale, fullPath, list);
                }
                IOUtils.closeQuietly(inputStream);
            } else {
                logger.info("ClusterFileTransferUtils.searchHotdeplomentFiles: swapped files not found. : project={}, swapType={}, finalStatus={}, locale={}, fullPath={}", project, swapType, finalStatus, locale, fullPath);
            }
        }
	}
    
    /**
     * Fetches the files of a deploy directory from the first node whose copy has the expected hash
     * and writes each zip entry under the resolved root directory. Entries that fall outside the
     * root are skipped with a warning and do not stop the loop.
     */
    public static void searchDeployFile(String directory, long hashCode) {
        logger.info("ClusterFileTransferUtils.searchDeployFile: directory={}, hashcode={}", directory, hashCode);
        FileTransferMessage fileTransferMessage = new FileTransferMessage(FileTransferMessage.FileTransferType.FILEDEPLOY,directory, hashCode);
        fileTransferMessage.setHandleLocal(false);
        List<NotificationResult> list = clusterCommunicationService.sendNotification(fileTransferMessage);
        if (!list.isEmpty()) {
            ZipInputStream inputStream = null;
            try {
                URL url = new URL((String) list.get(0).getValue());
                inputStream = new ZipInputStream(url.openStream());
                InlineFunctionParser parser = TransportPackageHelper.getBaseInstance().createInlineFunctionParser(null, "");
                File rootFile = ClusterFileTransferUtils.buildFile(parser.replaceInlineExpression(directory));
                ZipEntry zipEntry = inputStream.getNextEntry();
                logger.info("ClusterFileTransferUtils.searchDeployFile: transfer from {}", url);
                while (zipEntry != null) {
                    // Entry names are relative to rootFile; a name such as ../x points outside the
                    // root and is rejected by accessGranted.
                    File file = new File(rootFile, zipEntry.getName());
                    if (accessGranted(file, rootFile)) {
                        if (file.getParentFile() != null) {
                            file.getParentFile().mkdirs();
                        }
                        // Writes to a .tmp sibling first, then deletes the old file and renames,
                        // so the target is replaced only after the whole entry is copied. For
                        // example, lib/a.jar is first written as lib/a.jar.tmp.
                        File tempFile = new File(file.getParentFile(), file.getName() + ".tmp");
                        logger.debug("ClusterFileTransferUtils.searchDeployFile: transfer file={}", file);
                        OutputStream outputStream = new FileOutputStream(tempFile);
                        IOUtils.copy(inputStream, outputStream);
                        FlushableUtils.flushCloseQuietly(outputStream);
                        zipEntry = inputStream.getNextEntry();
                        file.delete();
                        tempFile.renameTo(file);
                    } else {
                        logger.warn("ClusterFileTransferUtils.searchDeployFile: directory={}, access not granted for file={}", directory, file);
                        // The skipped entry still has to be passed over so that the loop reaches
                        // the next one.
                        zipEntry = inputStream.getNextEntry();
                    }
                }
            } catch (IOException ex) {
                logger.warn("ClusterFileTransferUtils.searchDeployFile: directory={}, sources={}", ex, directory, list);
            }
            IOUtils.closeQuietly(inputStream);
        } else {
            logger.info("ClusterFileTransferUtils.searchDeployFile: deploy files not found. directory={}, hashcode={}", directory, hashCode);
        }
    }

	// grants access only to files inside the root directory
	private static boolean accessGranted(File file, File rootFile) throws IOException {
		boolean result = false;
		String canonicalPath1 = file.getCanonicalPath();
		String canonicalPath2 = rootFile.getCanonicalPath();
		// Canonical paths resolve .. and symbolic links before comparing. Adding the separator
		// stops a sibling prefix from matching: with root /data/app, /data/app/x and /data/app
		// itself pass, but /data/app2/x is rejected.
		if (canonicalPath1.equals(canonicalPath2) || canonicalPath1.startsWith(canonicalPath2 + File.separator)) {
			result = true;
		}
		return result;
	}

	/**
	 * Must get exactly the values buildSwappedFileUrl signed, including the unencoded project; any
	 * difference in locale text or path gives false.
	 */
	public static boolean checkDigest(String digest, String project, int swapType, boolean finalStatus, Locale locale, String fullPath) {
		boolean result = true;
	    String calculatedDigest = buildDigest(project, swapType, finalStatus, locale, fullPath);
	    result = calculatedDigest.equals(digest);
	    return result;
	}

	/**
	 * Anchors relative paths at the web app base directory. For example, conf/a.xml becomes
	 * conf/a.xml under that directory. A source with a file system root is used as given unless
	 * the result is still not absolute, in which case it is anchored by its path as well.
	 */
	public static File buildFile(String source) {
	    File result = null;
	    if (!FileUtil.containsFileSystemRoot(source)) {
	        result = new File(FileNames.getWebAppBaseDir(), source);
	    } else {
	    	result = new File(source);
	    }
	    if (!result.isAbsolute()) {
	    	result = new File(FileNames.getWebAppBaseDir(), result.getPath());
	    }
	    return result;
	}

}
