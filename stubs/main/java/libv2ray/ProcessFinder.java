// Stand-in for the Xray core library (libv2ray), which this build cannot have: asks the app which
// process owns a connection.
package libv2ray;

public interface ProcessFinder {
    long findProcessByConnection(String protocol, String sourceAddress, long sourcePort,
                                 String destinationAddress, long destinationPort);
}
