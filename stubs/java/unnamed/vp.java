/*
 * Stand-in for the rewarded-video ad listener of the ads SDK: loaded (ml), opened (mm),
 * started (mn), closed (mo), rewarded (a), left the app (mp), failed to load (ce).
 */
package unnamed;

public interface vp {
    void ml();

    void mm();

    void mn();

    void mo();

    void a(vn reward);

    void mp();

    void ce(int errorCode);
}
