package today.kesh.printer;

public final class R {

    private R() {}
}
