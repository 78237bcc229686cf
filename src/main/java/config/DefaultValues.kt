package config

object DefaultValues {
    fun <T> emptySet(): Set<T> = kotlin.collections.emptySet()

    fun <T> emptyList(): List<T> = kotlin.collections.emptyList()
}
