package t;

/** Reads the proxy runtime for the proxy page module, which only holds one (replaceable through its setter). */
public interface RuntimeReader {
}
