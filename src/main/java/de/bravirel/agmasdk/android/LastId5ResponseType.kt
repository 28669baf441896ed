/*
 * Gson TypeToken subclass giving the reflective type for deserializing an Id5Response.
 */
package de.bravirel.agmasdk.android

import com.google.gson.reflect.TypeToken
import de.bravirel.agmasdk.android.id5.Id5Response

class LastId5ResponseType : TypeToken<Id5Response>()
