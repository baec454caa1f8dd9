package today.kesh.kaspi;

public final class R {
    private R() {}

}
