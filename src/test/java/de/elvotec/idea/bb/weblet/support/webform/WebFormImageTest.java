package de.elvotec.idea.bb.weblet.support.webform;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.weldero.deliveryserver.RunningProgram;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The images of the program's dialogs, written as HTML with the id that the dialog's scripts
 * find them by (the image paths are those of the started program).
 */
class WebFormImageTest {

	private static RunningProgram program;

	@BeforeAll
	static void start() throws Exception {
		program = RunningProgram.start("webform-image-test");
	}

	@AfterAll
	static void stop() {
		program.stop();
	}

	@Test
	void imagesAreWrittenWithTheirId() {
		WebFormImage image = new WebFormImage("main_button_left.gif", null);
		image.setID("menu_L");
		String html = image.getHtmlNode().toString();
		assertTrue(html.contains("id=\"menu_L\""), html);

		WebFormImageAnchor anchor = new WebFormImageAnchor("preview.html", "status.gif", "Preview");
		anchor.setImageID("status_preview");
		html = anchor.getHtmlNode().toString();
		assertTrue(html.contains("id=\"status_preview\""), html);
	}
}
