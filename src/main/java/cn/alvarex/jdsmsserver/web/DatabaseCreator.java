/*
 * Creates the SMS server schema on a JDBC connection and adds a default admin account, leaving
 * each dialect's DDL to subclasses. A subclass must set driver, datasource and, for every type
 * except "oracle-rac", url before connect runs. initDataBase opens one connection, runs the create
 * steps and the user seeding in a fixed order, calls rollBack, then closes. The conn and stmt
 * fields are shared by all steps: the user helpers prepare statements on conn, and stmt is there
 * for subclass DDL.
 */
package cn.alvarex.jdsmsserver.web;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public abstract class DatabaseCreator {

	protected String url = "";
	protected DataSourceBean datasource = null;
	protected String driver = null;
	protected Connection conn = null;
	protected Statement stmt = null;

	public void initDataBase() throws ClassNotFoundException, SQLException,
			IOException, InstantiationException, IllegalAccessException {
		// This must run first, because every later step uses conn or stmt, and both stay null
		// until it succeeds.
		connect();
		createDatabase();
		createCallTable();
		createInTable();
		createOutTable();
		createUserTable();
		createAddRecordTable();
		// The user and add-record creators run a second time here, so the subclass bodies are
		// reached twice in one initDataBase call.
		createUserTable();
		createAddRecordTable();
		createAlertTable();
		createTmpMsgTable();
		// Seeding comes after the create steps, because findUserById queries the user table.
		initUserTable();
		this.rollBack();
		// closing errors are ignored
		try {
			disconnect();
		} catch (Exception e) {

		}

	}

	public void connect() throws ClassNotFoundException, SQLException {

		// This loads the class named by the subclass, and throws ClassNotFoundException if it is
		// not on the classpath.
		Class.forName(driver);
		// For "oracle-rac", the bean's URL replaces whatever url the subclass set. The default
		// "mysql" type keeps url.
		if (datasource.getType().equals("oracle-rac")) {
			url = datasource.getUrlRac();
		}
		conn = DriverManager.getConnection(url, datasource.getUsername(),
				datasource.getPassword());
		stmt = conn.createStatement();
	}

	/**
	 * The null checks let this run before connect or after a partial connect. The statement is
	 * closed before its connection.
	 */
	public void disconnect() throws SQLException {
		if (stmt != null) {
			stmt.close();
		}
		if (conn != null) {
			conn.close();
		}
	}

	abstract public void createDatabase() throws SQLException;

	abstract public void createOutTable() throws SQLException;

	abstract public void createInTable() throws SQLException;

	abstract public void createCallTable() throws SQLException;

	abstract public void createUserTable() throws SQLException;

	abstract public void createAddRecordTable() throws SQLException;

	abstract public void rollBack();

	abstract public void createAlertTable() throws SQLException;

	abstract public void createTmpMsgTable() throws SQLException;

	public void initUserTable() throws InstantiationException,
			IllegalAccessException, ClassNotFoundException, SQLException,
			IOException {
		// Seeding is skipped once an "admin" row exists, so running initDataBase again adds no
		// duplicate row.
		User tempUser = this.findUserById("admin");
		if (tempUser == null) {
			User user = new User();
			user.setUserId("admin");
			user.setPassword("admin");
			user.setUserDesc("系统管理员");
			user.setSurplusNumber(10000);
			addUser(user);
		}
	}

	/**
	 * 添加用户
	 * 
	 * @param user
	 * @return always true
	 */
	public boolean addUser(User user) throws InstantiationException,
			IllegalAccessException, ClassNotFoundException, SQLException,
			IOException {
		// Only the table name is formatted in. The four values are bound in the listed column
		// order, so parameter indexes 1 to 4 must match that order.
		String sql = String
				.format(
						"insert into %s (user_id,password,user_desc,surplus_number) values(?,?,?,?)",
						datasource.getTablesUser());
		PreparedStatement ps = conn.prepareStatement(sql);
		try {
			ps.setString(1, user.getUserId());
			ps.setString(2, user.getPassword());
			ps.setString(3, user.getUserDesc());
			ps.setInt(4, user.getSurplusNumber());
			ps.executeUpdate();
		} finally {
			// The finally block closes the statement even if executeUpdate throws. That exception
			// still propagates, so the true result is reached only after a successful insert.
			ps.close();
		}
		return true;
	}

	/**
	 * 根据id查询用户
	 * 
	 * @param userId
	 * @return the user, or null if none exists
	 */
	public User findUserById(String userId) throws InstantiationException,
			IllegalAccessException, ClassNotFoundException, SQLException,
			IOException {
		// The query reads only the first matching row, and reads columns by name, so the column
		// order of "select *" does not matter.
		String sql = "select * from " + datasource.getTablesUser()
				+ " where user_id = ?";
		PreparedStatement ps = conn.prepareStatement(sql);
		User user = null;
		try {
			ps.setString(1, userId);
			// The result set is not closed on its own; under JDBC, closing ps in the finally block
			// also closes it.
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				user = new User();
				user.setUserId(rs.getString("user_id"));
				user.setPassword(rs.getString("password"));
				user.setUserDesc(rs.getString("user_desc"));
				user.setSurplusNumber(rs.getInt("surplus_number"));
			}
		} finally {
			ps.close();
		}
		return user;
	}
}
