// Stand-in for the Play services task completion listener (com.google.android.gms.tasks), as
// obfuscated in the app: b(task) is called once the task is complete.
package z0;

public interface c_2 {
	void b(h_2 task);
}
