package t;

/** The companion object a module kept from its Kotlin form; it holds nothing. */
public final class ModuleCompanion {
}
