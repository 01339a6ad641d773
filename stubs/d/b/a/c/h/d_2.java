// Stand-in for the failure listener of the Firebase task type, in the form the app calls it.
package d.b.a.c.h;

public interface d_2 {
    void c(Exception e);
}
