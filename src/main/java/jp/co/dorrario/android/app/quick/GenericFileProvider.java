/*
 * FileProvider subclass that adds no behaviour; everything is inherited.
 */
package jp.co.dorrario.android.app.quick;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {

}
