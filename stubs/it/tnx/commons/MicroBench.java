/* Stand-in for the it.tnx.commons utility library (not the real code): MicroBench, elapsed-time printing. */
package it.tnx.commons;

public class MicroBench {

    private long start;

    public MicroBench() {
    }

    public MicroBench(boolean startNow) {
        if (startNow) {
            start();
        }
    }

    public void start() {
        start = System.currentTimeMillis();
    }

    public String getDiff(String label) {
        return label + ": " + (System.currentTimeMillis() - start) + " ms";
    }

    public void out(String label) {
        System.out.println(getDiff(label));
    }
}
