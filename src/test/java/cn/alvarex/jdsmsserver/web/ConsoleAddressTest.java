/*
 * Drives the console's address-book actions over HTTP against the fixture server. It imports an
 * XML book into the personal folder, exports it, imports that export into the public folder, and
 * checks the public CSV. It then checks that the picker echoes a URL-encoded search name.
 */
package cn.alvarex.jdsmsserver.web;

import static cn.alvarex.jdsmsserver.web.ConsoleFixture.body;
import static cn.alvarex.jdsmsserver.web.ConsoleFixture.call;
import static cn.alvarex.jdsmsserver.web.ConsoleFixture.login;
import static cn.alvarex.jdsmsserver.web.ConsoleFixture.multipart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The personal address book (/address): import an uploaded file, export it as CSV. */
public class ConsoleAddressTest {

	@BeforeClass
	public static void start() throws Exception {
		// Views come in page/attribute pairs, so each response body is just the printed attribute
		// values, for example the name for addrfill.jsp.
		ConsoleFixture.start("", "login.jsp", "error", "addrlist.jsp", "status", "inaddr.jsp", "status", "addrfill.jsp", "name");
	}

	@AfterClass
	public static void stop() throws Exception {
		ConsoleFixture.stop();
	}

	@Test
	public void wholeBookExportedAsXmlImportsAgain() throws Exception {
		String admin = login("admin", "admin");
		String xml = "<?xml encoding=\"UTF-8\"?>\n<addresslist>\n<address><name>王五</name><telephone>13900002222</telephone></address>\n"
				+ "</addresslist>\n";
		// The upload is multipart, with the folder, format, charset and "add" mode as form fields
		// and the XML as the file part.
		body(multipart("/address?action=inaddr", admin, "book.xml", xml, "curfoldertype", "personal", "foldertype", "personal",
				"folderid", "/", "inoutformat", "xml", "incharset", "UTF-8", "intype", "add"));
		// the list page's link: the root folder as folderid=, sub-folders included
		String out = body(call("/address?action=outaddr&format=xml&charset=UTF-8&foldertype=personal&folderid=&showsuball=true", admin, null));
		// Importing the exported text back proves the export is readable by the import; the public
		// CSV can only contain the name if this round trip works.
		body(multipart("/address?action=inaddr", admin, "out.xml", out, "curfoldertype", "public", "foldertype", "public",
				"folderid", "/", "inoutformat", "xml", "incharset", "UTF-8", "intype", "add"));
		String csv = body(call("/address?action=outaddr&format=csv&charset=UTF-8&foldertype=public", admin, null));
		// The expected row holds the name, an empty second column and the number, each in double
		// quotes.
		assertTrue(csv, csv.contains("\"王五\",\"\",\"13900002222\""));
	}

	@Test
	public void pickerSearchKeepsTheName() throws Exception {
		String admin = login("admin", "admin");
		// The name is sent percent-encoded as UTF-8; the view prints the name attribute, so the
		// body must equal the decoded single character.
		assertEquals("王", body(call("/address?action=filljsp&showtype=find&name=%E7%8E%8B", admin, null)));
	}
}
