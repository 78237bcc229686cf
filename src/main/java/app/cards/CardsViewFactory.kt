package app.cards

import android.content.Context
import app.model.Identifiers
import core.DataManager
import core.model.SdkInstance

/**
 * The identifiers of the current user that cards requests carry.
 */
internal object CardsViewFactory {
    fun create(context: Context, sdkInstance: SdkInstance): Identifiers =
        DataManager.userState(context, sdkInstance).getIdentifiers() ?: Identifiers()
}
