/*
 * Abstract Fragment base that MultiToysFragment extends, adding no members.
 */
package sk.talberel.babygames.ui

import androidx.fragment.app.Fragment

abstract class MainFragment : Fragment()
