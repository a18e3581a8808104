package se.pelrabex.mt.store;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import se.pelrabex.extensions.store.MTRepository;
import se.pelrabex.extensions.store.connection.MTConnection;
import se.pelrabex.extensions.store.connection.MTRepositoryConnection;

/** One database of repositories over JDBC: the schema is applied when it is opened. */
public abstract class DatabaseConnection implements MTConnection {

	private static final Logger LOG = Logger.getLogger(DatabaseConnection.class.getName());

	private final Connection jdbc;
	private final MTServerImpl server = new MTServerImpl(this);
	/** The store that has this database current; it hears the model events. */
	volatile MTStoreImpl store;

	protected DatabaseConnection(String jdbcUrl, String user, String password) {
		try {
			jdbc = DriverManager.getConnection(jdbcUrl, user, password);
			try (InputStream in = DatabaseConnection.class.getResourceAsStream("schema.sql")) {
				String schema = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^\\s*--.*$", "");
				for (String statement : schema.split(";")) {
					if (!statement.isBlank()) {
						update(statement);
					}
				}
			}
		} catch (SQLException | IOException ex) {
			throw new IllegalStateException("Could not open the database " + jdbcUrl, ex);
		}
	}

	/** The repositories of this database. */
	public MTServerImpl getMTServer() {
		return server;
	}

	/** One connection per repository, named by the repository's title. */
	public List<MTRepositoryConnection> getRepositoryConnections() {
		List<MTRepositoryConnection> connections = new ArrayList<>();
		for (Object[] row : query("select id, title from repository order by id")) {
			connections.add(connect((Long) row[0], (String) row[1]));
		}
		return connections;
	}

	public MTRepositoryConnection connectTo(MTRepository repository) {
		return connect(repository.getID(), repository.getTitle());
	}

	RepositoryConnectionImpl connect(long repositoryID, String name) {
		return new RepositoryConnectionImpl(this, repositoryID, name);
	}

	/** Whether a current user created on first use is an administrator. */
	abstract boolean isAdminByDefault();

	public void close() {
		try {
			jdbc.close();
		} catch (SQLException ex) {
			LOG.log(Level.WARNING, "Could not close the database.", ex);
		}
	}

	/** The rows of a query, one array of column values per row. */
	synchronized List<Object[]> query(String sql, Object... parameters) {
		try (PreparedStatement statement = prepare(sql, parameters, Statement.NO_GENERATED_KEYS);
				ResultSet result = statement.executeQuery()) {
			int columns = result.getMetaData().getColumnCount();
			List<Object[]> rows = new ArrayList<>();
			while (result.next()) {
				Object[] row = new Object[columns];
				for (int i = 0; i < columns; i++) {
					row[i] = result.getObject(i + 1);
				}
				rows.add(row);
			}
			return rows;
		} catch (SQLException ex) {
			throw new IllegalStateException("Could not run " + sql, ex);
		}
	}

	synchronized int update(String sql, Object... parameters) {
		try (PreparedStatement statement = prepare(sql, parameters, Statement.NO_GENERATED_KEYS)) {
			return statement.executeUpdate();
		} catch (SQLException ex) {
			throw new IllegalStateException("Could not run " + sql, ex);
		}
	}

	/** Inserts a row and returns its generated id (the table's first column). */
	synchronized long insert(String sql, Object... parameters) {
		try (PreparedStatement statement = prepare(sql, parameters, Statement.RETURN_GENERATED_KEYS)) {
			statement.executeUpdate();
			try (ResultSet keys = statement.getGeneratedKeys()) {
				keys.next();
				return keys.getLong(1);
			}
		} catch (SQLException ex) {
			throw new IllegalStateException("Could not run " + sql, ex);
		}
	}

	/**
	 * Runs any SQL: for a query, a header row of column labels and then one row per result row;
	 * for an update, only an empty header row.
	 */
	synchronized List<List> runUnsafeSQL(String sql) {
		try (Statement statement = jdbc.createStatement()) {
			List<List> rows = new ArrayList<>();
			List<Object> header = new ArrayList<>();
			rows.add(header);
			if (!statement.execute(sql)) {
				return rows;
			}
			try (ResultSet result = statement.getResultSet()) {
				ResultSetMetaData meta = result.getMetaData();
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					header.add(meta.getColumnLabel(i));
				}
				while (result.next()) {
					List<Object> row = new ArrayList<>();
					for (int i = 1; i <= meta.getColumnCount(); i++) {
						row.add(result.getObject(i));
					}
					rows.add(row);
				}
			}
			return rows;
		} catch (SQLException ex) {
			throw new IllegalStateException("Could not run " + sql, ex);
		}
	}

	private PreparedStatement prepare(String sql, Object[] parameters, int generatedKeys) throws SQLException {
		PreparedStatement statement = jdbc.prepareStatement(sql, generatedKeys);
		for (int i = 0; i < parameters.length; i++) {
			statement.setObject(i + 1, parameters[i]);
		}
		return statement;
	}
}
