package unnamed;

/** Stand-in for Play services' constants: the least services version that this app asks for. */
public final class ApiAvailabilityCodes {
    private ApiAvailabilityCodes() {}

    public static final int playServicesVersion = 12451000;
}
