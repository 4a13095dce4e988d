// Stand-in for the maker's syslog library: the syslog severities that JalveTia uses.
package cgn.csta.syslog;

public enum Severity {
    WARNING(4),
    INFORMATIONAL(6);

    final int code;

    Severity(int code) {
        this.code = code;
    }
}
