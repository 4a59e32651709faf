// Stand-in for the 3D renderer (M3G), which no registry serves: one shared instance that draws
// nothing.
package javax.microedition.m3g;

public class Graphics3D
{
    private static Graphics3D instance;

    public static Graphics3D getInstance()
    {
	if (instance == null)
	{
	    instance = new Graphics3D();
	}
	return instance;
    }
}
