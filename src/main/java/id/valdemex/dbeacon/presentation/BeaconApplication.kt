/*
 * Application subclass with no overrides, so default Application behaviour applies.
 */
package id.valdemex.dbeacon.presentation

import android.app.Application

class BeaconApplication: Application()
