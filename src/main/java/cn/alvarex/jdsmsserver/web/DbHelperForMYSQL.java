/*
 * Adds nothing to DbHelperForMYSQL8. The constructor passes the configuration and database id
 * straight through, so all behaviour comes from the parent.
 */
package cn.alvarex.jdsmsserver.web;

import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * db1.type=mysql. MySQL 5.x and MariaDB take the same SQL as the mysql8 dialect (limit b,s, pooled
 * connections), so only the name differs.
 */
public class DbHelperForMYSQL extends DbHelperForMYSQL8 {

	public DbHelperForMYSQL(PropertiesConfiguration props, String dbid) {
		super(props, dbid);
	}
}
