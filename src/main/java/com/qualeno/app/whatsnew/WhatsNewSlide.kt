/*
 * Provides the base fragment for one What's New page: it inflates a shared layout and fills the
 * heading and subheading from the subclass. When a video resource is given, the image is hidden
 * and the raw resource plays on loop. Otherwise a non-null image resource is shown and the video
 * container is hidden.
 */
package com.qualeno.app.whatsnew

import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.qualeno.lifx.R

import kotlinx.android.synthetic.main.fragment_whats_new.*

abstract class WhatsNewSlide : Fragment() {

    abstract fun getTitle(): String
    abstract fun getSubtitle(): String
    abstract fun getVideoResource(): Int?
    abstract fun getImageResource(): Int?

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.fragment_whats_new, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        whats_new_heading.text = getTitle()
        whats_new_subheading.text = getSubtitle()
        if (getVideoResource() != null) {
            whats_new_image.visibility = View.GONE
            what_new_video_container.visibility = View.VISIBLE
            // Builds an android.resource URI from the package name and the raw resource id.
            val pathForVideo = Uri.parse("android.resource://" + context?.packageName + "/" + getVideoResource())
            whats_new_video.setVideoURI(pathForVideo)
            // Looping is set in the prepared callback, which is where the player instance is
            // handed over.
            whats_new_video.setOnPreparedListener { mp -> mp.isLooping = true }
            whats_new_video.start()
        } else {
            // With neither video nor image, both views keep the visibility set in the layout.
            getImageResource()?.let { imageResource ->
                whats_new_image.setImageResource(imageResource)
                whats_new_image.visibility = View.VISIBLE
                what_new_video_container.visibility = View.GONE
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
