package config

/**
 * A configured backend URL; when set it wins over the data center's host.
 */
data class DataCenterConfig(val url: String? = null)
