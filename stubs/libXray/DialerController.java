// Stand-in for libXray's DialerController (the real one comes with the native libXray library, which
// no registry serves): the callback through which the engine has its sockets protected.
package libXray;

public interface DialerController {
    boolean protectFd(long fd);
}
