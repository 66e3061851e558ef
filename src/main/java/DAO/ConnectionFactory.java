/*
 * Opens a SQLite connection to baseNFe.db in the given directory, printing the error and ending
 * the process on failure.
 */
package DAO;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class ConnectionFactory {
	
	
    private String local;
	
		
	public Connection getConnection(String local) {
		this.local = local;
		Connection c = null;
		try {
			Class.forName("org.sqlite.JDBC");
			c = DriverManager.getConnection("jdbc:sqlite:" + this.local + "//baseNFe.db");
                        
		} catch (SQLException | ClassNotFoundException e ) {
			System.err.println( e.getClass().getName() + ": " + e.getMessage() );
			// Exiting here means the return below is reached only with an open connection.
			System.exit(0);
		}
		System.out.println("Opened database successfully");

		return c;
	}
}
