package net.gotev.uploadservice.okhttp;

import net.gotev.uploadservice.http.impl.HurlStack;

/**
 * Stand-in for uploadservice's OkHttp stack, whose package is not served: every upload connection
 * is handed on to uploadservice's own HurlStack.
 */
public class OkHttpStack extends HurlStack {
}
