/*
 * Empty base fragment that adds nothing to Fragment.
 */
package de.evlator.gong.app

import androidx.fragment.app.Fragment

abstract class AbstractFragment : Fragment()
