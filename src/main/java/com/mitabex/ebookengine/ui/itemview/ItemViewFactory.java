/*
 * Chooses and builds the item view for a file. createViewFor asks the given variety for a fresh
 * factory and routes on the file's entity type to one of the create methods. It then calls
 * initialize() so the view loads its data. Every create method here throws IllegalStateException,
 * so a variety supports only the kinds its subclass overrides.
 */
package com.mitabex.ebookengine.ui.itemview;

import android.content.Context;
import android.view.View;

import com.mitabex.ebookengine.ebrentity.EntityMan;
import com.mitabex.ebookengine.file.eFile;

public abstract class ItemViewFactory {
  public static ItemViewFactory getFactory(FactoryVariety variety) {
    return variety.getFactory();
  }

  public static View createViewFor(Context context, FactoryVariety variety, eFile f) {
    ItemViewBase view;
    ItemViewFactory factory = getFactory(variety);

    // Ebook and gbook entities share the book view. Any unlisted type goes to the directory view
    // or the plain-file view, depending on the file itself.
    switch (EntityMan.getEntityType(f)) {
      case EBOOK:
      case GBOOK:
        view = factory.createBookFileView(context, f);
        break;
      case AUDIO:
        view = factory.createAudioFileView(context, f);
        break;
      case IMAGE:
        view = factory.createImageFileView(context, f);
        break;
      case TTF:
        view = factory.createFontFileView(context, f);
        break;
    case DICT:
      view = factory.createDictPackageFileView(context, f);
      break;
      default:
        if (f.isDirectory())
          view = factory.createDirectoryView(context, f);
        else
          view = factory.createPlainFileView(context, f);
    }
    view.initialize();

    return view;
  }

  /**
   * Each default throws, so a type that a variety does not override fails at once instead of
   * yielding a null view.
   */
  public ItemViewBase createDirectoryView(Context ctx, eFile f) {
    throw new IllegalStateException();
  }

  public ItemViewBase createAudioFileView(Context ctx, eFile f) {
    throw new IllegalStateException();
  }

  public ItemViewBase createBookFileView(Context ctx, eFile f) {
    throw new IllegalStateException();
  }

  public ItemViewBase createImageFileView(Context ctx, eFile f) {
    throw new IllegalStateException();
  }

  public ItemViewBase createPlainFileView(Context ctx, eFile f) {
    throw new IllegalStateException();
  }

  public ItemViewBase createFontFileView(Context ctx, eFile f) {
    throw new IllegalStateException();
  }

  public ItemViewBase createDictPackageFileView(Context ctx, eFile f) {
    throw new IllegalStateException();
  }

  public enum FactoryVariety {
    CURRENT {
      @Override
      protected ItemViewFactory getFactory() {
        return new FactoryCurrent();
      }
    },
    HOME_HISTORY {
      @Override
      protected ItemViewFactory getFactory() {
        return new FactoryHomeHistory();
      }
    };

    protected abstract ItemViewFactory getFactory();
  }
}
