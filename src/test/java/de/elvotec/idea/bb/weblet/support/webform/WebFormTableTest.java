package de.elvotec.idea.bb.weblet.support.webform;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The table of the program's dialogs: cells placed in a grid and written as HTML.
 */
class WebFormTableTest {

	@Test
	void aCellSpanningRowsAndColumnsCoversItsSlotsInTheLowerRows() {
		WebFormTable table = new WebFormTable();
		WebFormTableCell wide = new WebFormTableCell("A");
		wide.setColSpan(2);
		wide.setRowSpan(2);
		// The arguments are column, then row: A covers columns 0–1 of rows 0–1, and B and C sit in
		// column 2.
		table.setCell(wide, 0, 0);
		table.setCell(new WebFormTableCell("B"), 2, 0);
		table.setCell(new WebFormTableCell("C"), 2, 1);

		String html = table.getHtmlNode().toString();
		// the lower row holds C only: A covers its first two slots
		String lowerRow = html.substring(html.lastIndexOf("<TR"));
		// Splitting at "<TD" gives one piece more than there are cells, so one cell is left.
		assertEquals(1, lowerRow.split("<TD").length - 1, html);
	}
}
