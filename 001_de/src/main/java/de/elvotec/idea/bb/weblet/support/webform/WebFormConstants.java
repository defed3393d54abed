package de.elvotec.idea.bb.weblet.support.webform;

/**
 * Constants of the web forms of the administration: the frames of a frameset and the kinds of
 * framesets.
 */
public interface WebFormConstants {

	/** The frames a web form may be shown in; the target is the name of the HTML frame. */
	enum Frame {
		/**
		 * Each frame carries the name its target resolves to; the framesets and links use these
		 * names, so changing one moves what it targets.
		 */
		HEADER("ioWebFormHeader"),
		SECTION("ioWebFormSection"),
		STATUS("ioWebFormStatus"),
		NAVIGATION("ioWebFormNavigation"),
		SEPARATOR("ioWebFormSeparator"),
		CONTROL("ioWebFormControl"),
		DESKTOP("ioWebFormDesktop"),
		BUTTONS("ioWebFormButtons"),
		PREVIEW_TOP("ioWebFormPreviewTop"),
		PREVIEW_LEFT("ioWebFormPreviewLeft"),
		PREVIEW_RIGHT("ioWebFormPreviewRight"),
		IFRAME("ioWebFormIFrame"),
		/**
		 * EMPTY has an empty target, unlike every other frame.
		 */
		EMPTY("");

		private final String target;

		Frame(String target) {
			this.target = target;
		}

		/**
		 * @return the name of the HTML frame
		 */
		public String getTarget() {
			return target;
		}
	}

	/** The kinds of framesets of the administration. */
	enum FrameSetType {
		/**
		 * Reordering or renaming these constants changes their ordinal() and name() values.
		 */
		START, LOGIN, MAIN, MAIN_2, POPUP, CMS, CMS_POPUP, OTSC, OTSC_2, REDDOT, REDDOT_DEBUG, DYNAMENT
	}

	/** The image key of the background of a group bar. */
	String BG_GROUPBAR = "image.groupbar_bg";

	/** The sections of the main menu, in the order they are shown. */
	String[] MENU_SECTION = {"project", "user", "monitor", "social_media"};
}
