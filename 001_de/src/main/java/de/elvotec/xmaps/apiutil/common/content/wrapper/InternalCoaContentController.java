package de.elvotec.xmaps.apiutil.common.content.wrapper;

import de.elvotec.api.common.content.CoaContent;
import de.elvotec.api.common.content.CoaContentController;
import de.elvotec.api.common.content.CoaContentFilter;
import de.elvotec.api.common.content.CoaContentPage;
import de.elvotec.api.common.session.CoaSession;
import de.elvotec.api.exception.AccessNotGrantedException;
import de.elvotec.api.exception.LockNotGrantedException;
import de.elvotec.api.exception.ObjectExistsException;
import de.elvotec.api.exception.ObjectNotFoundException;
import de.elvotec.common.revision.RevisionInfo;

/**
 * Addition to the interface {@link de.elvotec.api.common.content.CoaContentController}.<br>
 * Used for internal methods.
 * 
 * @see de.elvotec.api.common.content.CoaContentController
 */
@RevisionInfo(revision = "$Revision: 61735 $", name = "$Name: 16.0.0.687_201612052302 $")
public interface InternalCoaContentController extends CoaContentController {

  /**
   * Returns the first CoaContentPage available by current filter and page size.
   * 
   * @param session
   * @param coaContentFilter The filter which must be applied
   * @param pageSize The maximum number of obtained CoaContents
   * @param sorted If true sort the result
   * @param withDelete If true include deleted objects
   * @return The first CoaContentPage
   * @throws AccessNotGrantedException
   */
  public CoaContentPage getFirstCoaContentPage(final CoaSession session, final CoaContentFilter coaContentFilter, int pageSize, boolean sorted,
      boolean withDelete) throws AccessNotGrantedException;

  /**
   * Update multiple content objects/properties/relations according to the given content.
   * <p>
   * The signature of this method differs from the
   * {@linkplain CoaContentController#updateCoaContent(CoaSession, CoaContent)} method because this method has an additional attribute
   * <b>errorOnNoPerm</b>.
   * </p>
   * 
   * @param session
   * @param coaContent the CoaContent to be updated
   * @param errorOnNoPerm true if error is wished on no permission (read/write) or false if only the perm. property must be updated
   * @throws AccessNotGrantedException
   * @throws ObjectExistsException
   * @throws ObjectNotFoundException
   * @throws LockNotGrantedException
   */
  public void updateCoaContent(final CoaSession session, final CoaContent coaContent, final boolean errorOnNoPerm)
      throws AccessNotGrantedException, ObjectExistsException, ObjectNotFoundException, LockNotGrantedException;

}
