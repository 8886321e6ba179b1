package u9;

/** The database a download task's records are kept in. */
public class DatabaseHolder {
}
