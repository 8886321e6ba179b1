#!/usr/bin/perl
# merge-manifest.pl APP_MANIFEST OUT LIB_MANIFEST...  (called by aar-prep.sh)
# A small stand-in for AGP's manifest merger: copies each library's <uses-permission>,
# <uses-feature> and <application> children (providers, meta-data, activities, services,
# receivers, uses-library) into the app manifest, with ${applicationId} replaced and
# relative class names (".Foo") made absolute. Components the app already names are skipped.
use strict; use warnings;
my ($app, $out, @libs) = @ARGV;
sub slurp { local $/; open my $f, '<', $_[0] or die "$_[0]: $!"; my $s = <$f>; close $f; $s }
my $m = slurp($app);
my ($pkg) = $m =~ /\bpackage="([^"]+)"/ or die "no package= in $app\n";
my %seen = map { $_ => 1 } ($m =~ /android:name="([^"]+)"/g);
my (@perms, @comps);
for my $lib (@libs) {
  my $s = slurp($lib);
  $s =~ s/<!--.*?-->//gs;
  my ($lp) = $s =~ /\bpackage="([^"]+)"/;
  $s =~ s/\$\{applicationId\}/$pkg/g;
  $s =~ s/(android:name=")\./$1$lp./g if $lp;
  for my $p ($s =~ m{(<uses-(?:permission|permission-sdk-23|feature)\b[^>]*/>)}gs) {
    my ($n) = $p =~ /android:(?:name|glEsVersion)="([^"]+)"/;
    next if !defined $n || $seen{$n}++;
    push @perms, $p;
  }
  my ($inner) = $s =~ m{<application\b(?:[^>]*[^/])?>(.*?)</application>}s or next;
  # top-level children: self-closing <x .../> or <x ...>...</x> (same tag name)
  while ($inner =~ m{(<([\w-]+)\b[^>]*?/>|<([\w-]+)\b[^>]*>.*?</\3>)}gs) {
    my $el = $1;
    my ($n) = $el =~ /^<[\w-]+\b[^>]*?android:name="([^"]+)"/s;
    next if defined $n && $seen{$n}++;
    push @comps, "        <!-- from $lp -->\n        $el";
  }
}
$m =~ s{(<application\b)}{join('', map { "$_\n    " } @perms) . $1}e if @perms;
if (@comps) {
  $m =~ s{<application\b([^>]*?)\s*/>}{<application$1>\n    </application>}s;
  $m =~ s{(\s*</application>)}{"\n" . join("\n", @comps) . $1}e;
}
$m =~ s{<manifest\b}{<manifest xmlns:tools="http://schemas.android.com/tools"}
  if $m =~ /\btools:/ && $m !~ /xmlns:tools=/;
open my $o, '>', $out or die "$out: $!"; print $o $m; close $o;
