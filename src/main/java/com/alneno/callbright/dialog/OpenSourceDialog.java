/*
 * Shows the license notices of the bundled libraries in a text view inside a dialog with only an
 * OK button. onCreateDialog inflates the layout and keeps its message view. onStart, which runs
 * after it, builds one long text from the notices and sets it on that view, so the text is rebuilt
 * each time the dialog starts. All but one notice are string literals; the Crouton notice is
 * fetched from that library.
 */
package com.alneno.callbright.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alneno.callbright.R;

import de.keyboardsurfer.android.widget.crouton.Crouton;

public class OpenSourceDialog extends DialogFragment {

    /**
     * Assigned in onCreateDialog and written in onStart. onStart relies on the dialog fragment
     * lifecycle having created the dialog before it starts, or this would still be null.
     */
    private TextView mTextView;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with no parent because the AlertDialog places the view itself through setView.
        View content = getActivity().getLayoutInflater().inflate(R.layout.dialog_open_source, null);
        mTextView = (TextView) content.findViewById(R.id.message);

        return new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.open_source))
                .setView(content)
                .setPositiveButton(android.R.string.ok, null)
                .create();

    }

    @Override
    public void onStart() {
        super.onStart();
        // Every line break uses the system line separator rather than a fixed character. Two in a
        // row leave a blank line between paragraphs.
        String separator = System.getProperty("line.separator");
        // Notice shown under the android-support-v13 heading, the first section of the text.
        String support = "Copyright (C) 2011 The Android Open Source Project " + separator + separator +
                "Licensed under the Apache License, Version 2.0 (the \"License\");" + separator +
                "you may not use this file except in compliance with the License." + separator +
                "You may obtain a copy of the License at" + separator + separator +
                "     http://www.apache.org/licenses/LICENSE-2.0" + separator + separator +
                "Unless required by applicable law or agreed to in writing, software" + separator +
                "distributed under the License is distributed on an \"AS IS\" BASIS," + separator +
                "WITHOUT WARRANTIES OR CONDITIONS OF ANY KIND, either express or implied." + separator +
                "See the License for the specific language governing permissions and" + separator +
                "limitations under the License.";

        // Taken from the Crouton library at run time instead of being copied into this class, so
        // it follows whatever that library returns.
        String crouton = Crouton.getLicenseText();

        // Notice shown under the commons-codec heading.
        String commonsCodec = "Apache Commons Codec" + separator +
                "Copyright 2002-2014 The Apache Software Foundation" + separator + separator +
                "This product includes software developed at" + separator +
                "The Apache Software Foundation (http://www.apache.org/)." + separator + separator +
                "src/test/org/apache/commons/codec/language/DoubleMetaphoneTest.java" + separator +
                "contains test data from http://aspell.net/test/orig/batch0.tab." + separator +
                "Copyright (C) 2002 Jordan Example (jordan@mail.example)";

        // One shared notice string, used for both the StickyListHeaders and the
        // StickyScrollViewItems sections, so editing it changes both.
        String apache = "Copyright 2014 Morgan Sample " + separator + separator +
                "Licensed under the Apache License, Version 2.0 (the \"License\");" + separator +
                "you may not use this file except in compliance with the License." + separator +
                "You may obtain a copy of the License at" + separator + separator +
                "     http://www.apache.org/licenses/LICENSE-2.0" + separator + separator +
                "Unless required by applicable law or agreed to in writing, software" + separator +
                "distributed under the License is distributed on an \"AS IS\" BASIS," + separator +
                "WITHOUT WARRANTIES OR CONDITIONS OF ANY KIND, either express or implied." + separator +
                "See the License for the specific language governing permissions and" + separator +
                "limitations under the License.";

        // Notice shown under the ActionBar-PullToRefresh heading.
        String pullToRefresh = "Copyright 2013 Taylor Placeholder " + separator + separator +
                "Licensed under the Apache License, Version 2.0 (the \"License\");" + separator +
                "you may not use this file except in compliance with the License." + separator +
                "You may obtain a copy of the License at" + separator + separator +
                "     http://www.apache.org/licenses/LICENSE-2.0" + separator + separator +
                "Unless required by applicable law or agreed to in writing, software" + separator +
                "distributed under the License is distributed on an \"AS IS\" BASIS," + separator +
                "WITHOUT WARRANTIES OR CONDITIONS OF ANY KIND, either express or implied." + separator +
                "See the License for the specific language governing permissions and" + separator +
                "limitations under the License.";

        // Notice shown under the KSOAP2 heading, the last section of the text.
        String ksoap2 = "Copyright (c) 2003,2004, Casey Fictive, Sampletown" + separator + separator +
                "Permission is hereby granted, free of charge, to any person obtaining a copy" + separator +
                "of this software and associated documentation files (the \"Software\"), to deal" + separator +
                "in the Software without restriction, including without limitation the rights" + separator +
                "to use, copy, modify, merge, publish, distribute, sublicense, and/or" + separator +
                "sell copies of the Software, and to permit persons to whom the Software is" + separator +
                "furnished to do so, subject to the following conditions:" + separator + separator +
                "The above copyright notice and this permission notice shall be included in" + separator +
                "all copies or substantial portions of the Software." + separator + separator +
                "THE SOFTWARE IS PROVIDED \"AS IS\", WITHOUT WARRANTY OF ANY KIND, EXPRESS OR" + separator +
                "IMPLIED, INCLUDING BUT NOT LIMITED TO THE WARRANTIES OF MERCHANTABILITY," + separator +
                "FITNESS FOR A PARTICULAR PURPOSE AND NONINFRINGEMENT. IN NO EVENT SHALL THE" + separator +
                "AUTHORS OR COPYRIGHT HOLDERS BE LIABLE FOR ANY CLAIM, DAMAGES OR OTHER" + separator +
                "LIABILITY, WHETHER IN AN ACTION OF CONTRACT, TORT OR OTHERWISE, ARISING" + separator +
                "FROM, OUT OF OR IN CONNECTION WITH THE SOFTWARE OR THE USE OR OTHER DEALINGS" + separator +
                "IN THE SOFTWARE." + separator + separator +
                "Contributor(s): Pat Alpha, Lee Beta, Kim Gamma, Robin Delta," + separator +
                "Drew Epsilon, Sky Zeta, Quinn Eta, Reese Theta";

        // Seven sections in a fixed order. Each one is its heading, a blank line, its notice, then
        // a blank line, a dashed rule and another blank line before the next heading. The last
        // section, KSOAP2, ends right after its notice with no rule. Adding a library means adding
        // a heading, a notice and a separator in the same pattern.
        mTextView.setText("android-support-v13" + separator +
                separator + support + separator +
                separator + "------------" + separator +
                separator + "Crouton" + separator +
                separator + crouton + separator +
                separator + "------------" + separator +
                separator + "commons-codec" + separator +
                separator + commonsCodec + separator +
                separator + "------------" + separator +
                separator + "StickyListHeaders" + separator +
                separator + apache + separator +
                separator + "------------" + separator +
                separator + "StickyScrollViewItems" + separator +
                separator + apache + separator +
                separator + "------------" + separator +
                separator + "ActionBar-PullToRefresh" + separator +
                separator + pullToRefresh + separator +
                separator + "------------" + separator +
                separator + "KSOAP2" + separator +
                separator + ksoap2);
    }
}
