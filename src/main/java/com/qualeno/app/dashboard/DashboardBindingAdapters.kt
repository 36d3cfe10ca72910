/*
 * Top-level view helpers that take resource ids, colors, files or URIs and apply them to views; a
 * zero resource id or a null source clears the view or leaves it as it is instead of loading. The
 * three circle loaders share one Picasso pattern: fit the image to the view's size and crop it
 * through CircleTransform. On a null or zero source they cancel any pending request for the view
 * before clearing it, so a late load cannot fill it again.
 */
package com.qualeno.app.dashboard

import android.content.res.ColorStateList
import android.net.Uri
import android.support.v4.content.res.ResourcesCompat
import android.support.v4.graphics.drawable.DrawableCompat
import android.support.v7.widget.AppCompatImageView
import android.view.View
import android.widget.ImageView

import com.qualeno.app.list.tiles.GaugeView
import com.qualeno.app.util.CircleTransform
import com.squareup.picasso.Picasso

import java.io.File

fun setGaugeDrawable(view: GaugeView, drawableRes: Int, tintColor: Int) {
	if (drawableRes != 0) {
		val resources = view.context.resources
		val drawable = ResourcesCompat.getDrawable(resources, drawableRes, null)!!
		// Wrapping with DrawableCompat lets the tint apply on older API levels.
		val wrappedDrawable = DrawableCompat.wrap(drawable)
		DrawableCompat.setTint(wrappedDrawable, tintColor)
		view.drawable = wrappedDrawable
	} else {
		view.drawable = null
	}
}

fun setBackgroundResource(view: View, backgroundRes: Int) {
	// Zero leaves the current background unchanged instead of clearing it.
	if (backgroundRes != 0) {
		val resources = view.context.resources
		view.background = ResourcesCompat.getDrawable(resources, backgroundRes, null)
	}
}

fun setImageTint(view: AppCompatImageView, imageTintColor: Int) {
	view.supportImageTintList = ColorStateList.valueOf(imageTintColor)
}

fun loadCircleImageFile(view: AppCompatImageView, filePath: String?) {
	if (filePath != null) {
		Picasso.with(view.context).load(File(filePath))
				.fit().transform(CircleTransform())
				.into(view)
	} else {
		Picasso.with(view.context).cancelRequest(view)
		view.setImageDrawable(null)
	}
}

fun loadCircleImageResource(view: AppCompatImageView, resource: Int) {
	if (resource != 0) {
		Picasso.with(view.context).load(resource)
				.fit().transform(CircleTransform())
				.into(view)
	} else {
		Picasso.with(view.context).cancelRequest(view)
		view.setImageDrawable(null)
	}
}

fun loadCircleImageUri(view: AppCompatImageView, uri: Uri?) {
	if (uri != null) {
		Picasso.with(view.context).load(uri)
				.fit().transform(CircleTransform())
				.into(view)
	} else {
		Picasso.with(view.context).cancelRequest(view)
		view.setImageDrawable(null)
	}
}

fun loadImageResourceWithTint(view: ImageView, resource: Int, tintColor: Int?) {
	if (resource != 0) {
		// A null tint keeps whatever color filter the view already has.
		if (tintColor != null) {
			view.setColorFilter(tintColor)
		}
		Picasso.with(view.context).load(resource)
				.into(view)
	} else {
		view.setImageDrawable(null)
	}
}

fun setVisible(view: View, visible: Boolean) {
	view.visibility = if (visible) View.VISIBLE else View.GONE
}
