/*
 * Stand-in for the crash-reporting kit that the launcher hands to Fabric.with: a kit with no
 * dependencies and no start-up work of its own.
 */
package unnamed;

import io.fabric.sdk.android.Kit;

public class StartupKit extends Kit {

    public StartupKit() {
    }

    @Override
    public String getIdentifier() {
        return "startup.kit";
    }

    @Override
    public String getVersion() {
        return "1.0";
    }
}
