#!/usr/bin/env bash
# Stand-in for the Wink Relay panel's hardware. Runs a command (as root) in private mount and
# network namespaces where the panel's sysfs GPIO and i2c files and /dev/input are plain files,
# and where loopback, with multicast routed to it, is the only network: nothing sent leaves the
# machine. The machine's own su runs the app's commands; pm and am are not rebuilt.
# Usage: stubs/panel.sh COMMAND [ARG...]
if [ "$1" != --inside ]; then
    exec unshare -m -n "$0" --inside "$@"
fi
shift
set -e
ip link set lo up
ip link set lo multicast on
ip route add 224.0.0.0/4 dev lo
mkdir -p /dev/input
for dir in /sys/class /sys/bus /dev/input; do
    mount -t tmpfs none "$dir"
done

# Buttons: released (1), not yet readable by others, edge not set: the app's setup must do both.
for pin in 7 8; do
    mkdir -p /sys/class/gpio/gpio$pin
    echo 1 > /sys/class/gpio/gpio$pin/value
    echo none > /sys/class/gpio/gpio$pin/edge
    chmod 600 /sys/class/gpio/gpio$pin/value
done
# Relays (203 top, 204 bottom) and the LCD backlight (30): off.
for pin in 203 204 30; do
    mkdir -p /sys/class/gpio/gpio$pin
    echo 0 > /sys/class/gpio/gpio$pin/value
done
# Sensors, in thousandths: 23.5 °C and 45 % humidity; proximity as the driver reports it.
mkdir -p /sys/bus/i2c/devices/2-0040 /sys/bus/i2c/devices/2-005a/input/input3
echo 23500 > /sys/bus/i2c/devices/2-0040/temp1_input
echo 45000 > /sys/bus/i2c/devices/2-0040/humidity1_input
echo 1200 > /sys/bus/i2c/devices/2-005a/input/input3/ps_input_data

echo "panel: enter its namespaces with: nsenter -t $$ -m -n" >&2
exec "$@"
