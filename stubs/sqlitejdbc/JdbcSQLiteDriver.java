/*
 * Stand-in for androidx.sqlite's bundled SQLite driver, which is not served for the JVM.
 * It hands every call on to sqlite-jdbc (org.xerial), which does the real work.
 */
package sqlitejdbc;

import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;
import androidx.sqlite.SQLiteDriver;
import androidx.sqlite.SQLiteException;
import androidx.sqlite.SQLiteStatement;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Locale;

public final class JdbcSQLiteDriver implements SQLiteDriver {
    @Override
    public SQLiteConnection open(String fileName) {
        return new JdbcConnection(call(() -> DriverManager.getConnection("jdbc:sqlite:" + fileName)));
    }

    interface SqlCall<T> {
        T run() throws SQLException;
    }

    interface SqlRun {
        void run() throws SQLException;
    }

    static void run(SqlRun body) {
        call(() -> {
            body.run();
            return null;
        });
    }

    static <T> T call(SqlCall<T> body) {
        try {
            return body.run();
        } catch (SQLException e) {
            throw new SQLiteException(e.getMessage());
        }
    }

    static final class JdbcConnection implements SQLiteConnection {
        private final Connection connection;
        /** JDBC does not see transactions begun by SQL, so the statements run here are followed. */
        boolean inTransaction;

        JdbcConnection(Connection connection) {
            this.connection = connection;
        }

        @Override
        public boolean inTransaction() {
            return inTransaction;
        }

        @Override
        public SQLiteStatement prepare(String sql) {
            return new JdbcStatement(this, sql, call(() -> connection.prepareStatement(sql)));
        }

        @Override
        public void close() {
            run(() -> connection.close());
        }
    }

    static final class JdbcStatement implements SQLiteStatement {
        private final JdbcConnection connection;
        private final String verb;
        private final PreparedStatement statement;
        private boolean executed;
        private ResultSet rows;

        JdbcStatement(JdbcConnection connection, String sql, PreparedStatement statement) {
            this.connection = connection;
            this.verb = sql.trim().toUpperCase(Locale.ROOT);
            this.statement = statement;
        }

        @Override
        public void bindBlob(int index, byte[] value) {
            run(() -> statement.setBytes(index, value));
        }

        @Override
        public void bindDouble(int index, double value) {
            run(() -> statement.setDouble(index, value));
        }

        @Override
        public void bindLong(int index, long value) {
            run(() -> statement.setLong(index, value));
        }

        @Override
        public void bindText(int index, String value) {
            run(() -> statement.setString(index, value));
        }

        @Override
        public void bindNull(int index) {
            run(() -> statement.setNull(index, Types.NULL));
        }

        @Override
        public byte[] getBlob(int index) {
            return call(() -> rows.getBytes(index + 1));
        }

        @Override
        public double getDouble(int index) {
            return call(() -> rows.getDouble(index + 1));
        }

        @Override
        public long getLong(int index) {
            return call(() -> rows.getLong(index + 1));
        }

        @Override
        public String getText(int index) {
            return call(() -> rows.getString(index + 1));
        }

        @Override
        public boolean isNull(int index) {
            return getColumnType(index) == SQLite.SQLITE_DATA_NULL;
        }

        @Override
        public int getColumnCount() {
            return call(() -> statement.getMetaData().getColumnCount());
        }

        @Override
        public String getColumnName(int index) {
            return call(() -> statement.getMetaData().getColumnName(index + 1));
        }

        /**
         * The type is guessed from the Java object that sqlite-jdbc returns for the current row,
         * so isNull depends on that mapping. The bundled driver reports SQLite's own storage type
         * for the column.
         */
        @Override
        public int getColumnType(int index) {
            Object value = call(() -> rows.getObject(index + 1));
            if (value == null) {
                return SQLite.SQLITE_DATA_NULL;
            } else if (value instanceof Integer || value instanceof Long) {
                return SQLite.SQLITE_DATA_INTEGER;
            } else if (value instanceof Number) {
                return SQLite.SQLITE_DATA_FLOAT;
            } else if (value instanceof byte[]) {
                return SQLite.SQLITE_DATA_BLOB;
            }
            return SQLite.SQLITE_DATA_TEXT;
        }

        @Override
        public boolean step() {
            return call(() -> {
                if (!executed) {
                    executed = true;
                    rows = statement.execute() ? statement.getResultSet() : null;
                    followTransaction();
                }
                return rows != null && rows.next();
            });
        }

        /**
         * Here inTransaction changes only for statements prepared through this class that begin
         * with BEGIN, END, COMMIT, or ROLLBACK (not ROLLBACK TO). The bundled driver instead asks
         * SQLite whether the connection is in autocommit mode.
         */
        private void followTransaction() {
            if (verb.startsWith("BEGIN")) {
                connection.inTransaction = true;
            } else if (verb.startsWith("END") || verb.startsWith("COMMIT")
                    || (verb.startsWith("ROLLBACK") && !verb.matches("ROLLBACK\\s+(TRANSACTION\\s+)?TO\\b.*"))) {
                connection.inTransaction = false;
            }
        }

        @Override
        public void reset() {
            run(() -> {
                if (rows != null) {
                    rows.close();
                }
                rows = null;
                executed = false;
            });
        }

        @Override
        public void clearBindings() {
            run(() -> statement.clearParameters());
        }

        @Override
        public void close() {
            run(() -> statement.close());
        }
    }
}
