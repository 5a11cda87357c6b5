// Stand-in for skin-support's skin.support.widget.SkinCompatSupportable (skin.support:skin-support,
// served by no registry): a view that re-reads its skinnable colours when applySkin() is called.
package skin.support.widget;

public interface SkinCompatSupportable {
    void applySkin();
}
