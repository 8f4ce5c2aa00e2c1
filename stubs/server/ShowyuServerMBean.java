// Stand-in backend: the control face of the running ShowyuServer, registered as a platform MBean so
// that every class loader in the JVM (Robolectric sandboxes included) reaches the one instance.
package server;

public interface ShowyuServerMBean {
    String control(String op, String arg, int n);
}
