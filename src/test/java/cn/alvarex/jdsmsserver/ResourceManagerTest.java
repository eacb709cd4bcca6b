/*
 * Writes a resource.conf and two language files with CRLF line ends into a temporary folder, loads
 * them with ResourceManager, and checks how values are parsed. The checks cover a tab-indented
 * continuation line joined onto the previous value, an equals sign kept inside a value, and a key
 * with a non-ASCII character. They also check that a language can be found by an alias written in
 * another case.
 */
package cn.alvarex.jdsmsserver;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ResourceManagerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private void write(File f, String text) throws Exception
	{
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void loadsLanguageFilesWithContinuationAndCrLf() throws Exception
	{
		File dir = tmp.getRoot();
		write(new File(dir, "resource.conf"), "default=zh\r\nzh=中文;zh-cn\r\nen=English;en-us\r\n");
		write(new File(dir, "zh.res"), "settings.user_date=yyyy-MM-dd HH:mm:ss\r\n"
				+ "settings.other_reminder_content=短信余额不足，\r\n\t请及时充值\r\n"
				+ "settings.url=a=b\r\n"
				+ "settings.name_can\u2019t_be_empty=姓名不能为空\r\n");
		write(new File(dir, "en.res"), "settings.user_date=MM/dd/yyyy\r\n");

		ResourceManager rm = new ResourceManager();
		rm.load(dir.getPath(), new File(dir, "resource.conf").getPath());

		assertEquals("zh", rm.m_sDefault);
		Resource zh = rm.getBykey(rm.m_sDefault);
		assertEquals("中文", zh.m_ShowName);
		assertEquals("yyyy-MM-dd HH:mm:ss", zh.getString("settings.user_date"));
		assertEquals("短信余额不足，请及时充值", zh.getString("settings.other_reminder_content"));
		assertEquals("a=b", zh.getString("settings.url"));
		assertEquals("姓名不能为空", zh.getString("settings.name_can\u2019t_be_empty"));
		// resource.conf lists the alias as en-us, so asking for "en-US" shows that the alias
		// lookup ignores case.
		assertEquals("MM/dd/yyyy", rm.getDefault("en-US").getString("settings.user_date"));
	}
}
