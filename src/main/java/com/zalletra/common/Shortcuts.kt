/*
 * Lists shortcuts in a RecyclerView. The adapter subscribes to the shortcut stream while attached,
 * replaces its items with each new list on the main thread, and rebinds everything. A tap runs the
 * shortcut's route using the adapter's context.
 */
package com.zalletra.common

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalletra.R
import com.zalletra.app.AppRouteResolver
import com.zalletra.app.BasicRouting
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

data class ShortcutItem(val title: String, val route: BasicRouting)

/** Shows the latest list of [shortcuts] while attached; a tap opens the shortcut's route. */
class ShortcutAdapter(private val context: Context, private val shortcuts: Observable<List<ShortcutItem>>) :
    RecyclerView.Adapter<ShortcutAdapter.Holder>() {

    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    private var items: List<ShortcutItem> = emptyList()
    private var disposable: Disposable? = null

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        // Disposing first keeps a second attach from leaving two subscriptions active.
        disposable?.dispose()
        disposable = shortcuts.observeOn(AndroidSchedulers.mainThread()).subscribe {
            items = it
            notifyDataSetChanged()
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        disposable?.dispose()
    }

    /**
     * The root of item_shortcut must be a TextView, or this cast throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_shortcut, parent, false) as TextView)

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.text.text = item.title
        // The listener is set on every bind, so a recycled holder opens the route of the item it
        // shows now.
        holder.text.setOnClickListener { AppRouteResolver.asPendingContextRunnable(item.route).invoke(context) }
    }

    override fun getItemCount() = items.size
}
