// Stand-in for the PLM platform's session context, a host program that is not rebuilt here.
package matrix.db;

public class Context
{
}
