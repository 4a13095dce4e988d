// Stand-in for the maker's config DB client library: its failure.
package cgn.csta.configdbclient.exception;

public class ConfigDBException extends Exception {

    public ConfigDBException(String message, Throwable cause) {
        super(message, cause);
    }
}
