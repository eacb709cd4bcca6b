/*
 * Same test as VisibleFileFilter: an entry passes only when it exists, is a regular file and is
 * not hidden.
 */
package cn.alvarex.jdsmsserver.web;

import java.io.File;
import java.io.FilenameFilter;

class VisibleFileFilterAlt implements FilenameFilter {
	@Override
	public boolean accept(File dir, String name) {
		File f =  new File(dir,name);
		if(f.exists()&&f.isFile()&&!f.isHidden()) 
		{
			return true;
		}
		else 
		{
			return false;
		}
		
	}
}
