package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;

/** Stand-in for a shared flag of Play services. */
public final class ApiAvailabilityFlags {
    private ApiAvailabilityFlags() {}

    public static final AtomicBoolean flag = new AtomicBoolean();
}
