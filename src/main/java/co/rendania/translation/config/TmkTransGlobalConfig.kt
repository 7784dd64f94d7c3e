/*
 * Holds the credentials, online identity, diagnosis switches and network target for translation,
 * built only through the nested Builder because the constructor is private. The Builder trims and
 * filters its inputs, then build copies every field into a new config, so later builder calls
 * never change a config already built. The URL is resolved on demand from the environment and
 * optional override.
 */
package co.rendania.translation.config

class TmkTransGlobalConfig private constructor() {
    var appId: String? = null

    var appSecret: String? = null

    var tenantId: String? = null

    var externalUserId: String? = null

    var installId: String? = null

    var diagnosisEnabled: Boolean = true

    var diagnosisConsoleEnabled: Boolean = true

    /**
     * Stays TEST unless the builder or a caller picks another environment.
     */
    var networkEnvironment: TmkTranslationNetworkEnvironment =
        TmkTranslationNetworkEnvironment.TEST

    /**
     * The builder stores this already passed through normalizeBaseURL; assigning it directly skips
     * that step.
     */
    var networkBaseURL: String? = null

    /**
     * Creates a new TmkNetworkEndpointConfig on each call, so it always reflects the current
     * networkEnvironment and networkBaseURL.
     */
    val resolvedNetworkBaseURL: String
        get() {
            return TmkNetworkEndpointConfig(networkEnvironment, networkBaseURL).resolvedBaseURL
        }

    class Builder {
        private var appId: String? = null
        private var appSecret: String? = null
        private var tenantId: String? = null
        private var externalUserId: String? = null
        private var installId: String? = null
        private var diagnosisEnabled: Boolean = true
        private var diagnosisConsoleEnabled: Boolean = true
        private var networkEnvironment: TmkTranslationNetworkEnvironment =
            TmkTranslationNetworkEnvironment.TEST
        private var networkBaseURL: String? = null

        /**
         * If this is never called, appId and appSecret stay null in the built config.
         */
        fun setAuth(appId: String, secret: String): Builder {
            this.appId = appId
            this.appSecret = secret
            return this
        }

        // Blank values become null; an install id is only kept when no external user id is set.
        fun setOnlineAuthContext(
            tenantId: String? = null,
            externalUserId: String? = null,
            installId: String? = null,
        ): Builder {
            this.tenantId = tenantId?.trim()?.takeIf { it.isNotEmpty() }
            this.externalUserId = externalUserId?.trim()?.takeIf { it.isNotEmpty() }
            // This reads the externalUserId cleaned on the line before, so that line must run
            // first; e.g. " u1 " keeps "u1" and drops any installId, while "  " becomes null and
            // an installId " d9 " is kept as "d9".
            this.installId = if (this.externalUserId != null) {
                null
            } else {
                installId?.trim()?.takeIf { it.isNotEmpty() }
            }
            return this
        }

        fun setDiagnosisEnabled(enabled: Boolean): Builder {
            this.diagnosisEnabled = enabled
            return this
        }

        fun setDiagnosisConsoleEnabled(enabled: Boolean): Builder {
            this.diagnosisConsoleEnabled = enabled
            return this
        }

        fun setNetworkEnvironment(environment: TmkTranslationNetworkEnvironment): Builder {
            this.networkEnvironment = environment
            return this
        }

        fun setNetworkBaseURL(url: String): Builder {
            // Normalized here, at set time, so build copies the value unchanged.
            this.networkBaseURL = TmkNetworkEndpointConfig.normalizeBaseURL(url)
            return this
        }

        fun build(): TmkTransGlobalConfig {
            // Each call returns a separate instance, so one Builder can produce several
            // independent configs.
            val config = TmkTransGlobalConfig()
            config.appId = this.appId
            config.appSecret = this.appSecret
            config.tenantId = this.tenantId
            config.externalUserId = this.externalUserId
            config.installId = this.installId
            config.diagnosisEnabled = this.diagnosisEnabled
            config.diagnosisConsoleEnabled = this.diagnosisConsoleEnabled
            config.networkEnvironment = this.networkEnvironment
            config.networkBaseURL = this.networkBaseURL
            return config
        }
    }
}
