#!/usr/bin/env bash
# Stand-in for the device's external storage: lays /sdcard out as the app finds it on a phone.
# The device's storage ignores case, so "WeChat Voice" is the same folder as "Wechat Voice".
set -e
mkdir -p "/sdcard/Wechat Voice" /mnt
[ -e "/sdcard/WeChat Voice" ] || ln -s "Wechat Voice" "/sdcard/WeChat Voice"
[ -e /mnt/sdcard ] || ln -s /sdcard /mnt/sdcard
