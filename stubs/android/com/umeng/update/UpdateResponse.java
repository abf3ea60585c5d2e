// Stand-in for Umeng's update answer (com.umeng.update.UpdateResponse): the app reads none of it.
package com.umeng.update;

public class UpdateResponse {
}
