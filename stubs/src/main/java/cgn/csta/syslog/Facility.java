// Stand-in for the maker's syslog library: the syslog facilities that JalveTia uses.
package cgn.csta.syslog;

public enum Facility {
    LOCAL0(16);

    final int code;

    Facility(int code) {
        this.code = code;
    }
}
