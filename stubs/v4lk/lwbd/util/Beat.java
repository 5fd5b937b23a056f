// Stand-in for v4lk.lwbd.util.Beat of the lwbd beat-detection library, written for this project
// (the library is not available here).
package v4lk.lwbd.util;

public class Beat {
    public long timeMs;
    public float energy;

    public Beat(long timeMs, float energy) {
        this.timeMs = timeMs;
        this.energy = energy;
    }
}
