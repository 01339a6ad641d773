// Stand-in for the complete listener of the Firebase task type, in the form the app calls it.
package d.b.a.c.h;

public interface c_2<T> {
    void a(h_2<T> task);
}
