// Stand-in for the maker's admin client library: sends one admin message to Cica, the same way
// as to a cbdriver4000.
package cgn.csta.proto.admin;

public class CICAClient extends CBDriverClient {

    public CICAClient(int port, String ip) {
        super(port, ip);
    }
}
