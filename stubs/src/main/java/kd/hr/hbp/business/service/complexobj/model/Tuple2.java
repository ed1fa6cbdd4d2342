// Stand-in for the HR base layer's pair type (kd.hr.hbp.business.service.complexobj.model.Tuple2):
// two values read through the public fields t1 and t2.
package kd.hr.hbp.business.service.complexobj.model;

public class Tuple2<T1, T2> {

    public final T1 t1;

    public final T2 t2;

    public Tuple2(T1 t1, T2 t2) {
        this.t1 = t1;
        this.t2 = t2;
    }

    @Override
    public String toString() {
        return "(" + t1 + ", " + t2 + ")";
    }
}
