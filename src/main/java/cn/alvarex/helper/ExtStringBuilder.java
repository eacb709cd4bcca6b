/*
 * Mutable text buffer whose replaceAll matches literal substrings, so characters such as $ or .
 * need no escaping.
 */
package cn.alvarex.helper;

/**
 * StringBuilder with a literal (not regex) replace-all, used to fill URL placeholders.
 */
public class ExtStringBuilder {

	private StringBuilder sb;

	public ExtStringBuilder(String s) {
		sb = new StringBuilder(s);
	}

	/**
	 * Replaces every occurrence of find by replace; a null replace counts as "".
	 */
	public void replaceAll(String find, String replace) {
		String value = (replace == null ? "" : replace);
		int idx = sb.indexOf(find);
		while (idx >= 0) {
			sb.replace(idx, idx + find.length(), value);
			// The search resumes after the inserted text, so a replacement that contains find is
			// not matched again. Example: replacing "a" by "aa" in "aa" gives "aaaa" and then
			// stops.
			idx = sb.indexOf(find, idx + value.length());
		}
	}

	public void replaceAll(String find, int replace) {
		replaceAll(find, String.valueOf(replace));
	}

	@Override
	public String toString() {
		return sb.toString();
	}
}
