// Stand-in for the host platform: listens to hyperlink clicks in an entry.
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent event);
}
