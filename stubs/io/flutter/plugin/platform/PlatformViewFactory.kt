// Stand-in for Flutter's embedding: creates platform views from their creation args.
package io.flutter.plugin.platform

import android.content.Context
import p5.p_2

abstract class PlatformViewFactory(val createArgsCodec: p_2) {
    abstract fun create(context: Context, viewId: Int, args: Any?): PlatformView
}
