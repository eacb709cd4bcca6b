/*
 * Round-trips an address book through its XML file, then checks that a delete still works after a
 * folder export and that saving to a path that cannot be written returns.
 */
package cn.alvarex.addressbook;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AddressListFileTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 10000)
	public void savedAddressBookReadsBack() throws Exception
	{
		File file = new File(tmp.getRoot(), "address.xml");
		AddressList list = new AddressList();
		list.m_File = file.getPath();
		Address addr = new Address();
		addr.m_id = "1";
		// The name mixes Chinese with <, & and >, so reading it back checks both UTF-8 and
		// escaping.
		addr.Name = "张三 <R&D>";
		addr.Telephone = "13800138000";
		list.addAddress_id(addr, "/");
		list.save();

		AddressList read = new AddressList();
		read.initfromfile(null, "u", file.getPath(), "personal");
		assertEquals(1, read.alAddress.size());
		Address back = (Address) read.alAddress.get(0);
		assertEquals("张三 <R&D>", back.Name);
		assertEquals("13800138000", back.Telephone);

		// a folder exported on its own leaves its addresses where they are, so they can be deleted
		list.outputOutlook(new File(tmp.getRoot(), "out.xml").getPath(), "UTF-8", "/", "false");
		assertEquals(addr, list.delAddress_id("/1"));
		assertEquals(0, list.alAddress.size());

		// a file that cannot be written is given up, not tried again for ever
		list.m_File = new File(file, "address.xml").getPath();
		list.save();
	}
}
