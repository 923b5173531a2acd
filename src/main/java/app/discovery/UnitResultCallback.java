package app.discovery;

public final class UnitResultCallback implements j.a_2 {
    @Override
    public final Object a() {
        return b.f_2.c;
    }
}
