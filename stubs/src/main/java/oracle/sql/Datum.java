// Stand-in for the database driver's base class of SQL values: a plain value holder.
package oracle.sql;

public abstract class Datum {
}
