/*
 * Finds the event actions for an event fired inside a dialog, using the session, dialog id, dialog
 * entry id and event name held in the event context. On the first lookup it loads the dialog
 * declarations from the stored declaration attributes into the store. It then takes the first
 * declaration on the dialog entry's node that matches the event and its constraints, and falls
 * back to the system node when none matches. The whole lookup holds the store's monitor, so
 * loading and reading do not interleave with other code synchronizing on the same store.
 */
package de.elvotec.idea.bb.event;

import de.elvotec.common.revision.RevisionInfo;
import de.elvotec.dbaccess.helper.BAO;
import de.elvotec.dbaccess.idea.bb.attr.Attribute;
import de.elvotec.idea.bb.base.Session;
import de.elvotec.idea.bb.event.api.EventAction;
import de.elvotec.idea.bb.event.api.EventContext;
import de.elvotec.idea.bb.event.api.EventDeclaration;
import de.elvotec.idea.bb.event.model.NamedTreeNode;
import de.elvotec.liveserver.logging.BasicLoggerConstants;
import de.elvotec.logging.api.Logger;
import de.elvotec.logging.api.LoggerFactory;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

@RevisionInfo(
        revision = "$Revision: 1.15 $",
        name = "$Name: 11.0.0.329_201201102318 $"
)
public class DialogEventLookupStrategy implements LookupStrategy {

	// ------------------------------------------------------------------------
	//	private members
	// ------------------------------------------------------------------------
	private static Logger eventLogger = LoggerFactory.getLogger( BasicLoggerConstants.EVENT );

	// ------------------------------------------------------------------------
	//	public API
	// ------------------------------------------------------------------------

	@Override
	public List<EventAction> lookup(Event event, EventContext eventCtx, EventDeclarationStore declarationStore, Set excludedParams) {
		// Locking the store keeps two concurrent first lookups from both seeing no dialog node and
		// loading the declarations twice.
		synchronized( declarationStore ) {
			Session session = (Session) eventCtx.getValue( "de.elvotec.idea.bb.event.eventctx-param-key.Session" );
			String dialogId = (String) eventCtx.getValue( "de.elvotec.idea.bb.event.eventctx-param-key.DialogId" );
			String dialogEntryId = (String) eventCtx.getValue( "de.elvotec.idea.bb.event.eventctx-param-key.DialogEntryId" );
			String eventName = (String) eventCtx.getValue( "de.elvotec.idea.bb.event.eventctx-param-key.EventName" );

			NamedTreeNode node = declarationStore.getDeclarationsByPath( "__dialog__" );

			// dialog declarations are loaded on the first lookup
			if( node == null ) {
				// A missing "__dialog__" node is taken to mean the dialog declarations were never
				// loaded.
				loadAllDialogDeclarations( session, declarationStore );
			}

			List<EventAction> actionList = null;
			EventDeclaration declaration = null;
			StringBuffer pathSb = new StringBuffer();

			// With dialogId "d1" and dialogEntryId "e2" the path is "__dialog__.d1.e2"; a null id
			// is appended as the text "null".
			pathSb.append( "__dialog__" ).append( '.' ).append( dialogId ).append( "." ).append( dialogEntryId );
			node = declarationStore.getDeclarationsByPath( pathSb.toString() );

			// Without a node for this dialog entry, the system fallback is skipped and the lookup
			// returns null.
			if( node != null ) {
				// Constraints are checked with declaration level 16 and no excluded parameters.
				declaration = getListFromNodeAndCheckDeclarations( event, eventName, eventCtx, node, null, 16 );

				// fall back to the system level declarations
				if( declaration == null ) {
					NamedTreeNode systemNode = declarationStore.getDeclarationsByPath( "__System__" );
					// The system node is checked with declaration level 1.
					declaration = getListFromNodeAndCheckDeclarations( event, eventName, eventCtx, systemNode, null, 1 );
				}

				if( eventLogger.isTraceEnabled() ) {
					String declString = declaration != null ? declaration.toString() : null;
					eventLogger.trace( "lookup by HierarchicalLookupStrategy event={}, dialogId={}, dialogEntryId={}, declaration: {}", new Object[]{eventName, dialogId, dialogEntryId, declString} );
				}
			}

			if( declaration != null ) {
				actionList = declaration.getActionList();
			}

			// Null when no declaration matched, not an empty list.
			return actionList;
		}
	}

	// ------------------------------------------------------------------------
	//	protected methods
	// ------------------------------------------------------------------------


	protected EventDeclaration getListFromNodeAndCheckDeclarations(Event event, String eventName, EventContext eventCtx, NamedTreeNode treeNode, Set excludedParams, int declarationLevel) {
		EventDeclaration result = null;
		// The node's user object holds the list of declarations stored for that path.
		List declarationList = (List<EventDeclaration>) treeNode.getUserObject();

		if( declarationList != null ) {
			// A list made up only of the store's dummy declaration counts as having no
			// declarations.
			if( isDummyList( declarationList ) == false ) {
				Iterator iter = declarationList.iterator();

				while( iter.hasNext() ) {
					EventDeclaration declaration = (EventDeclaration) iter.next();

					// Declarations are tried in list order, and the first one whose name and
					// constraints match wins.
					if( eventName.equals( declaration.getEventName() ) ) {
						// Event Name passt.
						if( event.checkConstraintParameters( declaration.getConstraintParams(), eventCtx, excludedParams, declarationLevel ) ) {
							result = declaration;
							break;
						}
					}
				}
			}
		}

		return result;
	}

	protected void loadAllDialogDeclarations(Session session, EventDeclarationStore declarationStore) {
		eventLogger.trace( "load event declarations of generic dialog level ", new Object[]{} );
		// The attribute tree nests as "__dialog__", then dialogs, then dialog entries, and each
		// entry's "event" child holds its declarations.
		Attribute allSystemDeclsAttr = EventDeclarationHelper.readEventDeclarationsAttribute( session, null );
		Attribute dialogDeclsAttr = BAO.Attribute().getChildByNameNoEx( allSystemDeclsAttr, "__dialog__" );

		if( dialogDeclsAttr != null ) {
			Iterator iter = BAO.Attribute().getChildIterator( dialogDeclsAttr );

			while( iter.hasNext() ) {
				Attribute dialogRootAttr = (Attribute) iter.next();
				Iterator dialogEntryIter = BAO.Attribute().getChildIterator( dialogRootAttr );

				while( dialogEntryIter.hasNext() ) {
					Attribute entryAttr = (Attribute) dialogEntryIter.next();
					Attribute eventRoot = BAO.Attribute().getChildByNameNoEx( entryAttr, "event" );

					if( eventRoot != null ) {
						List declarations = EventDeclarationHelper.getEventDeclarationListFromAttribute( eventRoot, true );
						String dialogId = dialogRootAttr.getName();
						String dialogEntryId = BAO.Attribute().getName( entryAttr );

						// Declarations are stored per dialog and entry pair. Entries without an
						// "event" child store nothing.
						declarationStore.setDialogEventDeclarations( dialogId, dialogEntryId, declarations );
					}
				}
			}
		}
	}

    private boolean isDummyList(List list) {
		boolean result = false;

		// Only a one-element list can be the dummy; a list such as [DUMMY, other] is treated as
		// real declarations.
		if( list.size() == 1 ) {
			EventDeclaration decl = (EventDeclaration) list.get( 0 );

			// Compared by identity, so only the store's own sentinel instance matches.
			result = decl == EventDeclarationStore.DUMMY_DECLARATION;
		}

		return result;
	}
}
